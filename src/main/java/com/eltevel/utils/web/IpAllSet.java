/*
 * Package-private holder for an array of Long values and a map from Long to IpEntity, with plain
 * getters and setters that store the given references without checks.
 */
package com.eltevel.utils.web;

import java.util.Map;

class IpAllSet {

	private Long[] ipBeginNumbers;
	private Map<Long, IpEntity> ipMap;

	public Long[] getIpBeginNumbers() {
		return ipBeginNumbers;
	}

	public Map<Long, IpEntity> getIpMap() {
		return ipMap;
	}

	public void setIpBeginNumbers(Long[] ipBeginNumbers) {
		this.ipBeginNumbers = ipBeginNumbers;
	}

	public void setIpMap(Map<Long, IpEntity> ipMap) {
		this.ipMap = ipMap;
	}

}
