/*
 * Audio and image directory paths under an sskim folder on external storage; nothing here creates
 * them.
 */
package com.dordenix.imili.smack.utils;

import android.os.Environment;

import java.io.File;

public class Constants {

    public static final File AUDIO_DIR = new File(Environment.getExternalStorageDirectory()+"/sskim", "audio");
    public static final File IMG_DIR = new File(Environment.getExternalStorageDirectory()+"/sskim", "img");

}
