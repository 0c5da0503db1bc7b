/*
 * Public id, resource name and value fields, with the value kept as text.
 */
package com.minetia.common.billingServer;

public class GBVirtualResourceBean
{
    public String id;
    public String resourceName;
    public String value;
}
