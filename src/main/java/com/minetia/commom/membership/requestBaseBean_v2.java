/*
 * Package-private fields for an app id and a party token.
 */
package com.minetia.commom.membership;

public class requestBaseBean_v2 {
	String appid;
	String partyToken;
}
