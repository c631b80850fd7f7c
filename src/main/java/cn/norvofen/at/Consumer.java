package cn.norvofen.at;

@FunctionalInterface
public interface Consumer<T> {
    void setPresenter(T e);
}
