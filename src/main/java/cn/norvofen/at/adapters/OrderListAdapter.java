package cn.norvofen.at.adapters;

import android.graphics.drawable.AnimationDrawable;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.models.OrderEntity;
import cn.norvofen.at.util.DisplayFormatter;

import java.util.List;

/**
 * Rows are orders plus null entries that render as a loading row; getItemCount counts both.
 */
public final class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<OrderEntity> orders;
    OnOrderClickListener listener;
    private final int orderViewType = 0;
    // a null entry in the list stands for the loading row
    private final int loadingViewType = 1;

    public OrderListAdapter(List<OrderEntity> orders,
                            OnOrderClickListener listener) {
        this.orders = orders;
        this.listener = listener;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {

        // Any view type other than 0 builds a loading row.
        if (viewType == orderViewType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_order, parent, false);
            return new OrderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Dispatch is by holder class, which always matches getItemViewType because the holder was
        // created for that type.
        if (holder instanceof OrderViewHolder){
            OrderViewHolder orderViewHolder = (OrderViewHolder) holder;
            orderViewHolder.sourceFileName.setText("" + orders.get(position).getSourceFileName());
            orderViewHolder.convertType.setText(DisplayFormatter.getDocGenTypeName(orders.get(position).getDocGenType()) + "(" + DisplayFormatter.getConvertTypeName(orders.get(position).getConvertType()) + ")");
            // States other than 10, 30, 40, 60 and 80 leave the label empty.
            String orderState = "";

            // 10 is unpaid, 30 closed on timeout, 40 transcribing, 60 finished and 80 closed after
            // refund.
            switch (orders.get(position).getOrderState()){
                case 10:
                    orderState = "待支付";
                    break;

                case 30:
                    orderState = "已关闭(超时)";
                    break;

                case 40:
                    orderState = "转写中";
                    break;

                case 60:
                    orderState = "已完成";
                    break;

                case 80:
                    orderState = "已关闭(已退款)";
                    break;
            }
            orderViewHolder.orderState.setText(orderState);
            orderViewHolder.totalPrice.setText(DisplayFormatter.formatPrice(orders.get(position).getTotalPrice()));
            orderViewHolder.totalTime.setText(DisplayFormatter.formatDuration(orders.get(position).getTotalTime()));

            // Every branch sets the button text, text colour, background and state colour, because
            // recycled holders keep the previous row's styling.
            if (orders.get(position).getOrderState() == 10){
                orderViewHolder.orderButton.setText(orderViewHolder.itemView.getContext().getString(R.string.pay_immediately));
                orderViewHolder.orderButton.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), android.R.color.white));
                orderViewHolder.orderButton.setBackground(ContextCompat.getDrawable(orderViewHolder.itemView.getContext(), R.drawable.selector_button_gradient_deafault_corner_3dp));
                orderViewHolder.orderState.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorTextBlue));
            } else {
                // Closed orders, 30 and 80, offer deletion with a grey state label.
                if (orders.get(position).getOrderState() == 30 ||
                        orders.get(position).getOrderState() == 80){
                    orderViewHolder.orderButton.setText(orderViewHolder.itemView.getContext().getString(R.string.delete_order));
                    orderViewHolder.orderButton.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorTextBlue));
                    orderViewHolder.orderButton.setBackground(ContextCompat.getDrawable(orderViewHolder.itemView.getContext(), R.drawable.selector_button_order_blue_stroke_corner_3dp));
                    orderViewHolder.orderState.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorOrderItemDarkGrey));
                } else {
                    // Remaining states, including 60 and unknown codes, show details. Only 40 gets
                    // a blue state label.
                    orderViewHolder.orderButton.setText(orderViewHolder.itemView.getContext().getString(R.string.details));
                    orderViewHolder.orderButton.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorTextBlue));
                    orderViewHolder.orderButton.setBackground(ContextCompat.getDrawable(orderViewHolder.itemView.getContext(), R.drawable.selector_button_order_blue_stroke_corner_3dp));
                    if (orders.get(position).getOrderState() == 40) {
                        orderViewHolder.orderState.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorTextBlue));
                    } else {
                        orderViewHolder.orderState.setTextColor(ContextCompat.getColor(orderViewHolder.itemView.getContext(), R.color.colorOrderItemDarkGrey));
                    }
                }
            }

            // The listener gets the order at the bind-time position and decides what the action
            // means for its state.
            orderViewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    listener.onOrderClick(orders.get(position));
                }
            });
        } else {
            if (holder instanceof LoadingViewHolder){
                // The loading view's background must be an AnimationDrawable, otherwise the cast
                // throws. It is restarted on every bind.
                AnimationDrawable animationDrawable = (AnimationDrawable) ((LoadingViewHolder)holder).loadingAnimation.getBackground();
                animationDrawable.start();
            }
        }
    }

    @Override
    public final int getItemCount() {
        return orders.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // A null entry selects the loading layout; any other entry is an order.
        return orders.get(position) == null ? loadingViewType : orderViewType;
    }

    public interface OnOrderClickListener {
        void onOrderClick(OrderEntity item);
    }

    final static class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView sourceFileName;
        private TextView convertType;
        private TextView orderState;
        private TextView totalPrice;
        private TextView totalTime;
        private TextView orderButton;
        private TextView orderLang;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            sourceFileName = itemView.findViewById(R.id.tv_source_file_name);
            convertType = itemView.findViewById(R.id.tv_convert_type);
            orderState = itemView.findViewById(R.id.tv_order_state);
            totalPrice = itemView.findViewById(R.id.tv_total_price);
            totalTime = itemView.findViewById(R.id.tv_total_time);
            orderButton = itemView.findViewById(R.id.tv_order_button);
            orderLang = itemView.findViewById(R.id.tv_order_lang);
        }
    }

    final static class LoadingViewHolder extends RecyclerView.ViewHolder{
        private ImageView loadingAnimation;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            loadingAnimation = itemView.findViewById(R.id.iv_loading_animation);
        }
    }
}
