package cz.dorvezo.util.systemUIcontroller;

/**
 * An activity that controls the system bars for the fragments it shows.
 */
public interface SystemUIControlDelegate {
    SystemUIController getSystemUIController();
}
