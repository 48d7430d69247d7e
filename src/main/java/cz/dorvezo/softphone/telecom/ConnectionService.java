package cz.dorvezo.softphone.telecom;

/**
 * The application's Telecom connection service: the component registered with the calling account
 * (see {@link PhoneAccountServiceImpl}); all the work is done by the engine's service.
 */
public class ConnectionService extends cz.dorvezo.libsoftphone.telecom.ConnectionService {
}
