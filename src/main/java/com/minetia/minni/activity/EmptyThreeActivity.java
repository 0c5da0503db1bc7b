/*
 * Reuses EmptyActivity's fragment hosting unchanged under a separate activity class.
 */
package com.minetia.minni.activity;

public class EmptyThreeActivity extends EmptyActivity {
}
