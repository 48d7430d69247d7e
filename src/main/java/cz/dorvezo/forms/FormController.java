package cz.dorvezo.forms;

/**
 * The host of a form, which widgets ask to store the form's values at once.
 */
public interface FormController {
    void save();
}
