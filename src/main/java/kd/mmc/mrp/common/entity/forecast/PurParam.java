/*
 * Parameters of one purchase forecast run: start date, date columns with their range labels,
 * the waste stock scope and the data version.
 */
package kd.mmc.mrp.common.entity.forecast;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurParam {

	/** the run started at 17:00 or later */
	private boolean over17;
	private Date startDateTime;
	/** start date as yyyy-MM-dd */
	private String startDateStr;
	/** first day of each date column, in column order */
	private List<String> dateCols;
	/** column first day to its range label */
	private Map<String, String> firstDay2DateCol;
	private Set<Long> warehouseIds;
	private Set<Long> orgIds;
	private Long versionId;
	/** column labels in column order */
	private List<String> dateInfo;

	public void setOver17(boolean over17) {
		this.over17 = over17;
	}

	public Date getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Date startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getStartDateStr() {
		return startDateStr;
	}

	public void setStartDateStr(String startDateStr) {
		this.startDateStr = startDateStr;
	}

	public List<String> getDateCols() {
		return dateCols;
	}

	public void setDateCols(List<String> dateCols) {
		this.dateCols = dateCols;
	}

	public Map<String, String> getFirstDay2DateCol() {
		return firstDay2DateCol;
	}

	public void setFirstDay2DateCol(Map<String, String> firstDay2DateCol) {
		this.firstDay2DateCol = firstDay2DateCol;
	}

	public Set<Long> getWarehouseIds() {
		return warehouseIds;
	}

	public void setWarehouseIds(Set<Long> warehouseIds) {
		this.warehouseIds = warehouseIds;
	}

	public Set<Long> getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(Set<Long> orgIds) {
		this.orgIds = orgIds;
	}

	public Long getVersionId() {
		return versionId;
	}

	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}

	public List<String> getDateInfo() {
		return dateInfo;
	}

	public void setDateInfo(List<String> dateInfo) {
		this.dateInfo = dateInfo;
	}
}
