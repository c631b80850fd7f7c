package cn.norvofen.at;

/**
 * A single abstract method, so a lambda or method reference can serve as a presenter.
 */
@FunctionalInterface
public interface BasePresenter {
    void start();
}
