/*
 * Holds a list of strings as response data for XML binding, replaced whole by setData or grown by
 * addData.
 */
package com.telralix.nexus.plugins.archive_browser.rest.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "archiveTypeListResponse", namespace = "")
@XmlRootElement(name = "archiveTypeListResponse", namespace = "")
public class ArchiveTypeListResponse implements Serializable {

	private List<String> _data;

	/**
	 * Both annotations use the name data, so each string becomes a data element inside one data
	 * wrapper.
	 */
	@XmlElement(namespace = "", name = "data")
	@XmlElementWrapper(name = "data", namespace = "")
	public List<String> getData() {
		return _data;
	}

	public void setData(List<String> data) {
		this._data = data;
	}

	public void addData(List<String> data) {
		// Creates the list on the first call, and later calls append with duplicates kept: two
		// calls with two entries each leave four.
		if (this._data == null) {
			this._data = new ArrayList<String>();
		}
		this._data.addAll(data);
	}

}
