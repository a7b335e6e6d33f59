/*
 * Empty subclass; every behavior comes from AbstractAlarmNotification, unchanged and unextended.
 */
package com.lanrador.wraiths;

import com.lanrador.choicescript.AbstractAlarmNotification;

public class AlarmNotification extends AbstractAlarmNotification {}
