package com.dordenix.imili.smack.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class AudioUtils {

    private static SoundPool lastPool;

    //参数1：声音文件路径 参数2：是上下文
    public static void play(String path, final Context context){
        final SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // One sound at a time, as in each pool: the pool of the previous play is released.
        if (lastPool != null) {
            lastPool.release();
        }
        lastPool = sp;
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int soundID = sp.load(path, 1);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                //获取当前音量（类型为：音乐）
                int volumnCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                //参数1：为哪一个声音资源Id
                //参数2，3：表示左声道和右声道，切记取值[0~1]
                //参数4：给定播放优先级，数字越大优先级越高
                //参数5：控制是否循环播放，0表示只播放一次，-1表示一直循环，其它表示循环几次
                //参数6：控制播放速度，取值[0.5~2.0]，1为正常速度
                sp.play(soundID, volumnCurrent, volumnCurrent, 1, 0, 1);
            }
        });
    }

}
