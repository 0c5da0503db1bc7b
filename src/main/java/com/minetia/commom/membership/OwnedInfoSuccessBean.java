/*
 * Exposes a public map of resource beans under data and prints only the map's values, not its
 * keys, after a fixed label.
 */
package com.minetia.commom.membership;

import java.util.Map;

public class OwnedInfoSuccessBean extends BaseResponse_v2 {

    public Map<String, LoginOwedInfoSuccessBean.ResourceBean> data;

    @Override
    public String toString() {
        String temp = "OwnedInfoSuccessBean 产品:";
        // With a null map only the label is returned.
        if (data != null) {
            for(String key:data.keySet()) {
                temp += " " +
                        data.get(key);
            }
        }

        return temp;
    }
}
