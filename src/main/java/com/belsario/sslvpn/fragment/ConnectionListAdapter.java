/*
 * Renders the saved connections as list rows and animates rows as connections are added, removed,
 * connected or disconnected. The adapter keeps the list handed to setConnections and changes it in
 * place when connections are added or removed. A row shows live state from StateService only when
 * its connection equals the service's current one. Each change calls notifyDataSetChanged first,
 * then registers a one-shot pre-draw listener, so the animation acts on the rows the ListView has
 * just laid out. Tapping a row's menu button posts SHOW_ITEM_MENU on the EventBus with that
 * connection's ID.
 */
package com.belsario.sslvpn.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsario.sslvpn.service.ConnectionRepository;
import com.belsario.sslvpn.service.StateService;

import app.vpn.connection.Connection;
import app.vpn.connection.EventType;

import resourceids.AnimatorIds;
import resourceids.ColorIds;
import resourceids.DrawableIds;
import resourceids.LayoutIds;
import resourceids.StringIds;
import resourceids.ViewIds;

import app.vpn.support.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter which renders connection list items.
 */
public class ConnectionListAdapter extends BaseAdapter {
    /**
     * Evaluated once, when the class is first loaded, so StateService must already exist by then;
     * the application's onCreate creates it.
     */
    private static final StateService stateService = StateService.getInstance();
    private static final EventBus eventBus = EventBus.getInstance();

    private final Activity activity;
    private final ListView listView;

    /**
     * addConnection and removeItem change this list in place, so the list given to setConnections
     * must support add and remove; this initial empty list does not.
     */
    private List<Connection> connections = Collections.emptyList();
    /**
     * Maps each row view to the pulsing background animator running on it; getView ends and drops
     * that entry before rebinding the view, so a recycled row never keeps pulsing for a different
     * connection.
     */
    private Map<View, ObjectAnimator> animators = new HashMap<>();

    ConnectionListAdapter(final Activity activity, final ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * Removes the entry and, on the next frame, shifts every visible row at or below that position
     * down by one row height plus the divider, then slides it back to zero. The rows appear to
     * move up into the gap. For example, with 60 px rows and a 1 px divider, rows from the removed
     * position on start 61 px lower.
     */
    private void removeItem(final int position) {
        connections.remove(position);
        notifyDataSetChanged();

        final ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself at once so it runs for a single frame; left in place
                // it would restart the animation on every draw.
                observer.removeOnPreDrawListener(this);

                // Slides the items from the removed position onwards
                // up into their new place.
                final int firstVisiblePosition = listView.getFirstVisiblePosition();

                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    // Child indexes count from the first visible row; for example, with first
                    // visible position 5, child 2 is adapter position 7.
                    int itemPosition = firstVisiblePosition + i;

                    if (itemPosition >= position) {
                        child.setTranslationY(child.getHeight() + listView.getDividerHeight());
                        child.animate().translationY(0f).setDuration(500);
                    }
                }

                // Returning true lets this frame draw with the new translations applied.
                return true;
            }
        });
    }

    /**
     * Linear search comparing each connection's ID with the boxed id. The first match wins, and an
     * absent ID gives INVALID_POSITION.
     */
    private int positionOf(long id) {
        for (int i = 0; i < connections.size(); i++) {
            if (connections.get(i).getId().equals(id)) {
                return i;
            }
        }

        return ListView.INVALID_POSITION;
    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's own, so the
     * four paddings are saved first and put back afterwards.
     */
    private void setItemBackground(final View view, final int imageResource) {
        int paddingTop = view.getPaddingTop();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        view.setBackgroundResource(imageResource);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Called when a connection enters a connected state.
     *
     * @param id The connection ID that has entered a connected state.
     */
    public void onConnected(long id) {
        // The rows are rebuilt first so that getView has bound the new state before the pre-draw
        // step changes the row's background and icon.
        notifyDataSetChanged();

        final int position = positionOf(id);

        if (position != ListView.INVALID_POSITION) {
            final ViewTreeObserver observer = listView.getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);

                    final int firstVisiblePosition = listView.getFirstVisiblePosition();
                    // For example, position 7 with first visible position 5 gives child 2.
                    // Position 3 gives -2, so a row that is out of view is not animated.
                    final int childIndex = position - firstVisiblePosition;

                    if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                        View child = listView.getChildAt(childIndex);
                        setItemBackground(child, DrawableIds.list_item_background_primary);
                        // The casts require list_item_background_primary to be a
                        // TransitionDrawable and connected_listitem an AnimationDrawable.
                        TransitionDrawable d = (TransitionDrawable) child.getBackground();
                        d.startTransition(500);

                        ViewHolder holder = (ViewHolder) child.getTag();
                        holder.statusIcon.setImageResource(DrawableIds.connected_listitem);
                        AnimationDrawable connectedListItem = (AnimationDrawable) holder.statusIcon.getDrawable();
                        connectedListItem.start();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Called when a connection shows a connecting state.
     *
     * @param id The connection ID that is connecting.
     */
    public void onConnecting(long id) {
        // Only a rebind is needed here; getView reads the connecting state from StateService and
        // starts the pulse itself.
        notifyDataSetChanged();
    }

    /**
     * Called when a running connection enters a disconnected state.
     *
     * @param id The connection ID that disconnected.
     */
    public void onDisconnected(long id) {
        // Works like onConnected but fades to the secondary background and leaves the icon as
        // getView set it.
        notifyDataSetChanged();

        final int position = positionOf(id);

        if (position != ListView.INVALID_POSITION) {
            final ViewTreeObserver observer = listView.getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);

                    final int firstVisiblePosition = listView.getFirstVisiblePosition();
                    final int childIndex = position - firstVisiblePosition;

                    if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                        View child = listView.getChildAt(childIndex);
                        // The cast below requires this resource to be a TransitionDrawable.
                        setItemBackground(child, DrawableIds.list_item_background_secondary);
                        TransitionDrawable d = (TransitionDrawable) child.getBackground();
                        d.startTransition(500);
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Retrieves the number of connections in the list.
     *
     * @return The size of the {@link #connections} list.
     */
    @Override
    public int getCount() {
        return connections.size();
    }

    /**
     * Retrieves the stable ID of a SslVpn connection.
     *
     * @param position The position of the SslVpn connection.
     * @return A stable identifier of the connection.
     */
    @Override
    public long getItemId(int position) {
        Connection connection = getItem(position);
        // Falls back to INVALID_POSITION (-1) when position is outside the list.
        return connection != null ? connection.getId() : ListView.INVALID_POSITION;
    }

    /**
     * Updates list item states.
     *
     * @param position The current position entry.
     * @param convertView The view to update.
     * @param parent The parent view.
     * @return A rendered connection item view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row comes in as convertView; only when none is given is a new row inflated.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(LayoutIds.list_item_connection, null);
        }

        // Cancel the existing animator
        ObjectAnimator animator = animators.get(convertView);
        if (animator != null) {
            // end() jumps the animator to its final value, so the background stops pulsing before
            // the row is rebound; removing the entry keeps the map from growing.
            animator.end();
            animators.remove(convertView);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The holder is created once per inflated view and stored as its tag, so the subviews are
        // looked up only the first time.
        if (holder == null) {
            holder = new ViewHolder();
            holder.titleText = convertView.findViewById(ViewIds.connection_title);
            holder.detailText = convertView.findViewById(ViewIds.connection_details);
            holder.statusText = convertView.findViewById(ViewIds.connection_status);
            holder.dateRow = convertView.findViewById(ViewIds.connection_created_layout);
            holder.dateText = convertView.findViewById(ViewIds.connection_created);
            holder.configuredRow = convertView.findViewById(ViewIds.connection_configured_layout);
            holder.hostText = convertView.findViewById(ViewIds.connection_host);
            holder.menuButton = convertView.findViewById(ViewIds.connection_menu);
            holder.statusIcon = convertView.findViewById(ViewIds.connection_status_icon);
            convertView.setTag(holder);
        }

        final Connection connection = getItem(position);

        if (connection == null) {
            // Reached only for an out-of-range position; the view is returned unbound.
            return convertView;
        }

        // Every field is reset to its offline default on each bind, because a recycled view still
        // carries the previous row's text, colors and visibility.
        holder.titleText.setText(connection.getGatewayName());
        holder.dateRow.setVisibility(View.VISIBLE);
        holder.dateText.setText(DateFormat.format("yyyy-MM-dd", connection.getCreated()));

        holder.configuredRow.setVisibility(View.GONE);

        int color = activity.getResources().getColor(android.R.color.secondary_text_dark);
        holder.statusText.setTextColor(color);
        holder.hostText.setTextColor(color);
        holder.detailText.setTextColor(color);

        // Status priority: a certificate error wins over pending authentication, which wins over
        // plain offline.
        if (connection.hasCertificateError()) {
            // setSelected(true) is what lets a marquee-style TextView scroll a long error message.
            holder.statusText.setText(connection.getErrorMessageId());
            holder.statusText.setSelected(true);
        } else if (connection.hasPendingAuth()) {
            holder.statusText.setText(StringIds.status_authentication_required);
        } else {
            holder.statusText.setText(StringIds.status_offline);
        }

        holder.statusIcon.setImageResource(DrawableIds.offline_listitem);

        convertView.setBackgroundColor(activity.getResources().getColor(ColorIds.secondary_background));

        // Only the connection equal to stateService's current one shows live state. Other
        // connections, and states not listed, keep the offline defaults.
        if (connection.equals(stateService.getConnection())) {
            switch (stateService.getConnectionState()) {
                case WAITING_RECONNECT:
                    holder.statusText.setText(StringIds.message_reconnect_pending);
                    holder.statusIcon.setImageResource(DrawableIds.offline_listitem);
                    break;
                // CONFIGURED is the only state shown as fully connected: white text, the host row
                // in place of the date row, and the primary background.
                case CONFIGURED:
                    holder.statusText.setText(StringIds.status_connected);
                    holder.hostText.setText(stateService.getHostAddress());

                    holder.statusText.setTextColor(Color.WHITE);
                    holder.hostText.setTextColor(Color.WHITE);
                    holder.detailText.setTextColor(Color.WHITE);

                    holder.dateRow.setVisibility(View.GONE);
                    holder.configuredRow.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(DrawableIds.configured_listitem);
                    convertView.setBackgroundColor(activity.getResources().getColor(ColorIds.primary_background));
                    break;
                // These five states share one connecting look. A fresh pulse animator is loaded on
                // each bind and recorded in animators, so the next bind of this view can end it.
                case CONNECTING:
                case CONNECTED:
                case HANDSHAKING:
                case AUTHENTICATING:
                case CONFIGURING:
                    holder.statusText.setText(StringIds.status_connecting);
                    ObjectAnimator backgroundAnimator
                        = (ObjectAnimator) AnimatorInflater.loadAnimator(activity, AnimatorIds.pulsing_background);
                    backgroundAnimator.setTarget(convertView);
                    // The animated property is a packed ARGB color, so ArgbEvaluator blends the
                    // channels separately; plain integer interpolation would pass through
                    // unrelated colors.
                    backgroundAnimator.setEvaluator(new ArgbEvaluator());
                    backgroundAnimator.start();
                    animators.put(convertView, backgroundAnimator);

                    holder.statusIcon.setImageResource(DrawableIds.busy_listitem);
                    AnimationDrawable busyListItem = (AnimationDrawable) holder.statusIcon.getDrawable();
                    busyListItem.start();
                    break;
            }
        }

        // The listener is replaced on every bind, so a recycled row posts the ID of the connection
        // it shows now, captured through the final local.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                data.putLong("configuration_id", connection.getId());
                eventBus.postWithData(EventType.SHOW_ITEM_MENU, data);
            }
        });

        return convertView;
    }

    /**
     * SslVpn connection IDs remain stable.
     *
     * @return true
     */
    @Override
    public boolean hasStableIds() {
        // Stable because getItemId returns the connection's own ID rather than its position.
        return true;
    }

    /**
     * Retrieves the connection at the given position.
     *
     * @param position List position which holds the connection.
     * @return The connection which the position references, if any.
     */
    @Override
    public Connection getItem(final int position) {
        // Returns null for positions such as -1 or size(), which getView and getItemId handle.
        return position < 0 || position >= connections.size() ? null : connections.get(position);
    }

    /**
     * Inserts a new connection into the list.
     *
     * @param connection The connection to add to the list.
     */
    public void addConnection(final Connection connection) {
        connections.add(connection);
        // The list is resorted after the append, so the new item's position is looked up by ID.
        // For example, adding B to [A, C] gives [A, B, C] and position 1.
        Collections.sort(connections, ConnectionRepository.NAME_ORDER);

        final int position = positionOf(connection.getId());

        if (position != ListView.INVALID_POSITION) {
            // Make sure the adapter view is modified
            // before we animate.
            notifyDataSetChanged();

            final ViewTreeObserver observer = listView.getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    // Scrolls so the new row comes into view. The fade and slide below apply to
                    // the rows laid out in this frame.
                    listView.smoothScrollToPosition(position);

                    // Fades in the new item and slides the items
                    // after it down into their new place.
                    final int firstVisiblePosition = listView.getFirstVisiblePosition();

                    for (int i = 0; i < listView.getChildCount(); i++) {
                        View child = listView.getChildAt(i);
                        int itemPosition = firstVisiblePosition + i;

                        if (itemPosition == position) {
                            child.setAlpha(0f);
                            child.animate().alpha(1.0f).setDuration(500);
                        }

                        if (itemPosition > position) {
                            // Rows after the new one start one row height higher, where they sat
                            // before, and slide down into place.
                            child.setTranslationY(-(child.getHeight() + listView.getDividerHeight()));
                            child.animate().translationY(0f).setDuration(500);
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Removes a connection item from the list.
     *
     * @param id The ID of the connection item to remove.
     */
    public void removeConnection(final long id) {
        final int position = positionOf(id);

        if (position != ListView.INVALID_POSITION) {
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            // getChildAt returns null for an index outside the visible children, which covers rows
            // above and below the screen.
            View child = listView.getChildAt(position - firstVisiblePosition);

            // A row out of view has no child to animate, so it goes at once.
            if (child == null) {
                removeItem(position);
                return;
            }

            // Adjusts the scrolling position to avoid an apparent
            // jump before the list items are animated into their new location.
            if (listView.getLastVisiblePosition() == getCount() - 1 && position > 0) {
                listView.smoothScrollBy(-child.getHeight(), 500);
            }

            // Animates the item that was removed.
            child.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha is restored and the listener cleared because the view will be recycled
                    // for another row; otherwise that row would appear invisible, and its next
                    // animation would remove an item again.
                    child.setAlpha(1f);
                    removeItem(position);
                    child.animate().setListener(null);
                }
            });
        }
    }

    /**
     * Sets the backing store to display.
     *
     * @param store Collection to display.
     */
    public void setConnections(List<Connection> store) {
        // Keeps the given list itself without notifying. The caller must call
        // notifyDataSetChanged, as ConnectionListFragment does after loading.
        connections = store;
    }

    /**
     * Caches a row's subviews, found once in getView and stored as the row view's tag.
     */
    static class ViewHolder {
        ImageButton menuButton;
        TextView statusText, detailText, titleText, hostText, dateText;
        View dateRow, configuredRow;
        ImageView statusIcon;
    }
}
