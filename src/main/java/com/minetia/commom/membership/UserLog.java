/*
 * Declares no fields or methods of its own.
 */
package com.minetia.commom.membership;

public class UserLog {
}
