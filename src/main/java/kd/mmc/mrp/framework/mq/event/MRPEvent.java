/*
 * A calculation event: the parameters of one piece of work, the run it belongs to and the
 * resolver that does it. In MQ mode it travels as a JSON message.
 */
package kd.mmc.mrp.framework.mq.event;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public abstract class MRPEvent {

	private Map<String, Object> params = new HashMap<>();

	private String mrpContextId;

	private int subStepIdx;

	private IMRPExecuteLogRecorder recorder;

	/** The class name of the resolver run when the event names no other. */
	public abstract String getDefaultResolver();

	public void setParam(MultiThreadCacheKey key, Object value) {
		params.put(key.name(), value);
	}

	public Object getParam(MultiThreadCacheKey key) {
		return params.get(key.name());
	}

	public void setMrpContextId(String mrpContextId) {
		this.mrpContextId = mrpContextId;
	}

	public void setSubStepIdx(int subStepIdx) {
		this.subStepIdx = subStepIdx;
	}

	public int getSubStepIdx() {
		return subStepIdx;
	}

	public void setRecorder(IMRPExecuteLogRecorder recorder) {
		this.recorder = recorder;
	}

	public IMRPExecuteLogRecorder getRecorder() {
		return recorder;
	}

	public String toMessage() {
		JSONObject msg = new JSONObject();
		msg.put("type", getClass().getName());
		msg.put("ctxId", mrpContextId);
		msg.put("subStepIdx", subStepIdx);
		msg.put("params", params);
		return msg.toJSONString();
	}

	public static MRPEvent fromMessage(String text) throws ReflectiveOperationException {
		JSONObject msg = JSON.parseObject(text);
		MRPEvent evt = (MRPEvent) Class.forName(msg.getString("type")).getConstructor().newInstance();
		evt.mrpContextId = msg.getString("ctxId");
		evt.subStepIdx = msg.getIntValue("subStepIdx");
		evt.params.putAll(msg.getJSONObject("params"));
		return evt;
	}
}
