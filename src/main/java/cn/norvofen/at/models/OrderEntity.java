/*
 * Read-only order model with getters only. PayActivity builds it from JSON with Gson and reads its
 * id, order number, file name and price. Fields missing from the JSON stay 0 or null.
 */
package cn.norvofen.at.models;

public class OrderEntity {
    private long id;
    private String orderNum;
    private int orderState;
    /**
     * Codes 1 to 3 have names in DisplayFormatter.getDocGenTypeName.
     */
    private int docGenType;
    /**
     * 0 and 1 have names in DisplayFormatter.getConvertTypeName.
     */
    private int convertType;
    private String lang;
    /**
     * In fen: PayActivity passes it to formatPrice, so 100 shows as "1.00元".
     */
    private long totalPrice;
    private long totalTime;
    private long createDate;
    private String sourceFileName;

    public long getId() {
        return id;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public int getOrderState() {
        return orderState;
    }

    public int getDocGenType() {
        return docGenType;
    }

    public int getConvertType() {
        return convertType;
    }

    public String getLang() {
        return lang;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }
}
