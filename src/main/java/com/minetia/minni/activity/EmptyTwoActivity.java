package com.minetia.minni.activity;

/**
 * <pre>
 *     Title : 空白Layout Activity，核心之一
 * </pre>
 */
public class EmptyTwoActivity  extends EmptyActivity {
}
