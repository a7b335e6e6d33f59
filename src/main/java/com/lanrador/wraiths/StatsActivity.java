/*
 * Empty subclass; every behavior comes from AbstractStatsActivity, unchanged and unextended.
 */
package com.lanrador.wraiths;

import com.lanrador.choicescript.AbstractStatsActivity;

public class StatsActivity extends AbstractStatsActivity {}
