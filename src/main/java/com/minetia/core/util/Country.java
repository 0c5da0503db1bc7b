/*
 * Public text fields phoneZip, countryZip, countryName, pinyingName and firstChar for one country
 * entry.
 */
package com.minetia.core.util;

public class Country {

    public String phoneZip;
    public String countryZip;
    public String countryName;
    public String pinyingName;
    public String firstChar;
}
