/*
 * Declares no members of its own; it is DefaultResponse under a separate type.
 */
package cn.norvofen.at.api.response;

public class JsonArrayDataResponse extends DefaultResponse {
}
