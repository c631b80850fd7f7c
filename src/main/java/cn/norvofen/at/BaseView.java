package cn.norvofen.at;

/**
 * T is the presenter type this view is bound to. There is one method, so a lambda fits.
 */
@FunctionalInterface
public interface BaseView<T> {
    void setPresenter(T e);
}
