/*
 * Login payload holding the user details plus a map from key to a named resource. Each resource's
 * integer value starts at zero, and toString prints it as name:value, for example "coin:5".
 */
package com.minetia.commom.membership;

import com.minetia.common.membership_v2.UserInfoDtoBean;

import java.util.Map;

public class LoginOwedInfoSuccessBean {

	public UserInfoDtoBean userInfoDto;

	public Map<String, ResourceBean> owned;

	public static class ResourceBean {
		String resourceName;
		int value;

		public ResourceBean(String rmbkey) {
			resourceName = rmbkey;
		}

		@Override
		public String toString() {
			return resourceName + ":" + value;
		}
	}
}
