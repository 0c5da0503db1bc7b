/*
 * Declares no fields or methods of its own.
 */
package com.minetia.common.platforms;

public class FacebookFriendNextBean
{
}
