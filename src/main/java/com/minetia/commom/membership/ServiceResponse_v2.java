/*
 * Response envelope that adds a login-and-owned-resources payload to the base success check.
 */
package com.minetia.commom.membership;

public class ServiceResponse_v2 extends BaseResponse_v2 {

	public LoginOwedInfoSuccessBean data;
}
