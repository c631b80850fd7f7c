package cn.norvofen.at;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T e);
}
