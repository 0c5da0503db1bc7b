/*
 * Supplies upload content from a File: each getInputStream call opens a new FileInputStream, and a
 * file that cannot be opened yields null instead of an exception.
 */
package com.minetia.core.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class HttpUploadContentInFile extends HttpUploadContent<File> {


    public HttpUploadContentInFile(File content) {
        super(content);
    }

    @Override
    InputStream getInputStream() {
        try {
            return new FileInputStream(getContent());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
