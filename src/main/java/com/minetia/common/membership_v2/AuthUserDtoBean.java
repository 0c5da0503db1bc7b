/*
 * Serializable type that declares no fields of its own.
 */
package com.minetia.common.membership_v2;

import java.io.Serializable;

public class AuthUserDtoBean implements Serializable {
}
