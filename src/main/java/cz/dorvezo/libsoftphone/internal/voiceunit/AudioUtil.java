/*
 * Turns AudioManager mode constants and AudioDeviceInfo type constants into their constant names
 * for log lines. It also reads an audio device's product name without failing on a null device.
 * Each lookup is a plain switch over the platform constants. A fallback keeps the raw number, so
 * values the switch does not list stay visible in the log.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Readable names of audio modes and audio devices for the log.
 */
public final class AudioUtil
{
    /**
     * The class has only static helpers; the private constructor keeps it from being instantiated.
     */
    private AudioUtil()
    {
    }

    /**
     * Returns the name of a mode constant, or "MODE_UNKNOWN(n)" for any other value.
     */
    public static String formatMode(int mode)
    {
        // The cases compare against compile-time int constants, so a new mode needs a new case,
        // and two cases with the same value would not compile.
        switch (mode)
        {
            case AudioManager.MODE_INVALID:
                return "MODE_INVALID";
            case AudioManager.MODE_CURRENT:
                return "MODE_CURRENT";
            case AudioManager.MODE_NORMAL:
                return "MODE_NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "MODE_RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "MODE_IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "MODE_IN_COMMUNICATION";
            case AudioManager.MODE_CALL_SCREENING:
                return "MODE_CALL_SCREENING";
            case AudioManager.MODE_CALL_REDIRECT:
                return "MODE_CALL_REDIRECT";
            case AudioManager.MODE_COMMUNICATION_REDIRECT:
                return "MODE_COMMUNICATION_REDIRECT";
            // The raw value stays in the text, so for example a mode of 42 prints as
            // "MODE_UNKNOWN(42)".
            default:
                return "MODE_UNKNOWN(" + mode + ")";
        }
    }

    /**
     * Names the AudioDeviceInfo type constant that the value equals; the device callback log uses
     * it for each added or removed device.
     */
    public static String formatDeviceInfoType(int type)
    {
        switch (type)
        {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "TYPE_BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "TYPE_BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return "TYPE_BUILTIN_SPEAKER_SAFE";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "TYPE_BUILTIN_MIC";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "TYPE_WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "TYPE_WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "TYPE_USB_HEADSET";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "TYPE_USB_DEVICE";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "TYPE_USB_ACCESSORY";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "TYPE_BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "TYPE_BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "TYPE_BLE_HEADSET";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "TYPE_BLE_SPEAKER";
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return "TYPE_BLE_BROADCAST";
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "TYPE_HEARING_AID";
            case AudioDeviceInfo.TYPE_HDMI:
                return "TYPE_HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "TYPE_HDMI_ARC";
            case AudioDeviceInfo.TYPE_HDMI_EARC:
                return "TYPE_HDMI_EARC";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "TYPE_LINE_ANALOG";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "TYPE_LINE_DIGITAL";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "TYPE_AUX_LINE";
            case AudioDeviceInfo.TYPE_DOCK:
                return "TYPE_DOCK";
            case AudioDeviceInfo.TYPE_DOCK_ANALOG:
                return "TYPE_DOCK_ANALOG";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TYPE_TELEPHONY";
            case AudioDeviceInfo.TYPE_IP:
                return "TYPE_IP";
            case AudioDeviceInfo.TYPE_BUS:
                return "TYPE_BUS";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX:
                return "TYPE_REMOTE_SUBMIX";
            case AudioDeviceInfo.TYPE_FM:
                return "TYPE_FM";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "TYPE_FM_TUNER";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TYPE_TV_TUNER";
            case AudioDeviceInfo.TYPE_ECHO_REFERENCE:
                return "TYPE_ECHO_REFERENCE";
            // The platform's own TYPE_UNKNOWN constant prints bare. A value missing from this list
            // prints with its number in parentheses, so the log can tell the two cases apart.
            case AudioDeviceInfo.TYPE_UNKNOWN:
                return "TYPE_UNKNOWN";
            // Any type constant that this switch does not list also ends up here.
            default:
                return "TYPE_UNKNOWN(" + type + ")";
        }
    }

    /**
     * Returns the text "null" for a missing device. Otherwise the product name goes through
     * String.valueOf, so a null name also comes out as "null".
     */
    public static String formatAudioDeviceProductName(AudioDeviceInfo device)
    {
        return device == null ? "null" : String.valueOf(device.getProductName());
    }
}
