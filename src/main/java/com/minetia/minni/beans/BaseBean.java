/*
 * Serializable parent of these beans, holding a createTime long that subclasses reach directly as
 * a protected field.
 */
package com.minetia.minni.beans;

import java.io.Serializable;

public class BaseBean implements Serializable{
	protected long createTime;

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
