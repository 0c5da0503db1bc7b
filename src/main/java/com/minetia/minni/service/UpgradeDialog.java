/*
 * Declares a concrete subclass of BaseUpgradeDialog with no members of its own.
 */
package com.minetia.minni.service;

import com.minetia.core.upgrade.BaseUpgradeDialog;

public class UpgradeDialog extends BaseUpgradeDialog {
}
