/*
 * Serializable runnable job exposing completion, reset, a type code and a tag.
 */
package com.minetia.core.JobDaddy;

import java.io.Serializable;

public interface KittyJob extends Runnable, Serializable {

    boolean isDone();

    void reset();

    int getJobType();

    void setTagObj(Object object);

    Object getTagObj();
}
