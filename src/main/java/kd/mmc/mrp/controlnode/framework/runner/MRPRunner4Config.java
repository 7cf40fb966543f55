/*
 * Starts an MRP calculation with the steps listed in the shipped configuration (mrp-steps.cfg):
 * one step class a line, relative to the step package, kept only for the runner named after '@'
 * when one is named; a "parallel:" line holds steps that run as one MRPMParallelExecuteStep, each
 * written Step or Step:Prerequisite. The run end step is appended, and the worker runs the steps
 * on its own thread under a copy of the caller's request context.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.mmc.mrp.controlnode.framework.runner.worker.MRPRunner;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class MRPRunner4Config extends AbstractMRPRunner {

	private static final String STEP_PACKAGE = "kd.mmc.mrp.controlnode.framework.step.";

	private Thread worker;

	/** Builds the configured steps and starts the run; the returned thread ends with the run. */
	public Thread start(IMRPEnvProvider ctx) {
		this.ctx = ctx;
		acquireMutex();
		try {
			MRPCalcManager.registContext(ctx);
			calc(createSteps());
		} catch (RuntimeException e) {
			MRPCalcManager.removeContext(ctx.getMRPContextId());
			releaseMutex();
			throw e;
		}
		return worker;
	}

	protected List<IMRPStep> createSteps() {
		List<IMRPStep> steps = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				MRPRunner4Config.class.getResourceAsStream("/mrp-steps.cfg"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("parallel:")) {
					steps.add(createParallelStep(line.substring("parallel:".length())));
					continue;
				}
				String[] parts = line.split("@");
				if (parts.length == 1 || parts[1].trim().equals(getClass().getSimpleName())) {
					steps.add(createStep(parts[0].trim()));
				}
			}
		} catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("MRP-STEP-CONFIG", e.getMessage()));
		}
		steps.add(new MRPMRunEnd(ctx, null, MRPExecuteStatus.FINISHED));
		return steps;
	}

	private IMRPStep createParallelStep(String group) {
		Map<String, Set<String>> targetRelations = new HashMap<>();
		Map<String, Set<String>> sourceRelations = new HashMap<>();
		Map<String, IMRPStep> steps = new LinkedHashMap<>();
		for (String item : group.split(",")) {
			String[] parts = item.trim().split(":");
			String id = parts[0].trim();
			steps.put(id, createStep(id));
			for (int i = 1; i < parts.length; i++) {
				String prev = parts[i].trim();
				sourceRelations.computeIfAbsent(id, k -> new HashSet<>()).add(prev);
				targetRelations.computeIfAbsent(prev, k -> new HashSet<>()).add(id);
			}
		}
		return new MRPMParallelExecuteStep(ctx, targetRelations, sourceRelations, steps);
	}

	private IMRPStep createStep(String name) {
		try {
			return (IMRPStep) Class.forName(STEP_PACKAGE + name).getConstructor(IMRPEnvProvider.class).newInstance(ctx);
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(e, new ErrorCode("MRP-STEP-CONFIG", name));
		}
	}

	protected void calc(List<IMRPStep> steps) {
		worker = new Thread(new RequestContextRunnable(new MRPRunner(ctx, steps, this),
				RequestContext.copy(RequestContext.get())), "mrp-runner-" + ctx.getMRPContextId());
		worker.start();
	}
}
