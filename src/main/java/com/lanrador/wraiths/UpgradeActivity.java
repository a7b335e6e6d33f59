/*
 * Empty subclass; every behavior comes from AbstractUpgradeActivity, unchanged and unextended.
 */
package com.lanrador.wraiths;

import com.lanrador.choicescript.AbstractUpgradeActivity;

public class UpgradeActivity extends AbstractUpgradeActivity {}
