package cz.dorvezo.libsoftphone.internal.process;

/**
 * A capability the process gains while a foreground service of the matching type runs.
 */
public enum Privilege {
    PhoneCall,
    Microphone,
    Location
}
