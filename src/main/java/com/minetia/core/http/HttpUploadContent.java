/*
 * Wraps one piece of upload content of type C; only same-package subclasses can construct it and
 * supply its InputStream.
 */
package com.minetia.core.http;

import java.io.InputStream;
import java.io.Serializable;

public abstract class HttpUploadContent<C> implements Serializable {
    private C mContent;

    HttpUploadContent(C content) {
        mContent = content;
    }

    protected C getContent() {
        return mContent;
    }

    abstract InputStream getInputStream();

}
