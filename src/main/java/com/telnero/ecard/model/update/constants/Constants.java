package com.telnero.ecard.model.update.constants;

/**
 * Kinds of app update: the version check's update_install (0 normal, 1 compelled), and the
 * download dialog's progress-only mode.
 */
public class Constants {
    public static final int NORMAL_UPDATE = 0;
    public static final int COMPEL_UPDATE = 1;
    public static final int SHOW_PROGRESS = 2;
}
