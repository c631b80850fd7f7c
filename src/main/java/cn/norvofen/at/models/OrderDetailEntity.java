/*
 * Read-only model wrapping a single OrderItem. Its fields have only getters, so their values must
 * come from something that sets private fields directly, such as a reflection-based JSON parser.
 * Missing primitive fields stay 0 and missing strings stay null.
 */
package cn.norvofen.at.models;

public class OrderDetailEntity {
    /**
     * Null when the source data has no item.
     */
    private OrderItem orderItem;

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public static class OrderItem {
        private long id;
        /**
         * The item's own id is separate from orderId, the id of the order it belongs to.
         */
        private long orderId;
        private String orderNum;
        /**
         * Codes 1 to 3 have names in DisplayFormatter.getDocGenTypeName.
         */
        private int docGenType;
        private String sourceName;
        private long timeLength;
        /**
         * 0 and 1 have names in DisplayFormatter.getConvertTypeName.
         */
        private int convertType;
        private int productType;

        public long getId() {
            return id;
        }

        public long getOrderId() {
            return orderId;
        }

        public String getOrderNum() {
            return orderNum;
        }

        public int getDocGenType() {
            return docGenType;
        }

        public String getSourceName() {
            return sourceName;
        }

        public long getTimeLength() {
            return timeLength;
        }

        public int getConvertType() {
            return convertType;
        }

        public int getProductType() {
            return productType;
        }
    }
}
