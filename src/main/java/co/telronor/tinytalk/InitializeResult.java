/*
 * Outcome of a startup step: a ready flag, plus a message when it is false.
 */
package co.telronor.tinytalk;

public class InitializeResult {
    public boolean ready;
    public String errorMessage;
}
