package kd.bos.form;

/**
 * Stand-in for the host platform's form view (stubs/).
 */
public interface IFormView {

    String getPageId();
}
