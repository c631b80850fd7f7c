/*
 * Contract for any object that can hand out a token string on request.
 */
package cn.norvofen.at.interfaces;

public interface OrderListHost {
    String getToken();
}
