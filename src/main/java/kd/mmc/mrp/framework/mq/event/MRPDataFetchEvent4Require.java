/*
 * Fetches the requirement data of one data source.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Require extends MRPEvent {

	@Override
	public String getDefaultResolver() {
		return "kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver";
	}
}
