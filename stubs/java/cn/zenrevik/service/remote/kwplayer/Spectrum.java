/*
 * Stand-in for cn.zenrevik.service.remote.kwplayer.Spectrum of the player library (see
 * org.ijkplayer.IjkMediaPlayer in stubs/java): the receiver the player would fill with spectrum
 * data. The stand-in player decodes no audio, so it sends none; the app only passes the type.
 */
package cn.zenrevik.service.remote.kwplayer;

public class Spectrum {
}
