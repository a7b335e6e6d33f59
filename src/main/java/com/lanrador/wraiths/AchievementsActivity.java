/*
 * Empty subclass; every behavior comes from AbstractAchievementsActivity, unchanged and
 * unextended.
 */
package com.lanrador.wraiths;

import com.lanrador.choicescript.AbstractAchievementsActivity;

public class AchievementsActivity extends AbstractAchievementsActivity {}
