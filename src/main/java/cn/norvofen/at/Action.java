package cn.norvofen.at;

@FunctionalInterface
public interface Action {
    void perform();
}
