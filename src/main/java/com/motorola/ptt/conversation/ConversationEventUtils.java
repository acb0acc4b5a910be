/*
 * Decides whether two conversation events can share a timed section, and builds the localized text
 * that describes an event. The three public getEventDescription overloads all call one private
 * method. It picks a string resource from the event type, call subtype, direction and missed flag.
 * Control events go on to getControlEventDescription, and crowd control events further to
 * getCrowdControlEventDescription, which compares addresses against this device's own dispatch id.
 * Every resource passes through ellipsizeString, which shortens text only when a positive width
 * and a TextPaint are given; otherwise it just formats the string.
 */
package com.motorola.ptt.conversation;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextPaint;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventControlSubtype;
import com.motorola.ptt.conversation.ConversationEvent.EventDirection;
import com.motorola.ptt.conversation.ConversationEvent.EventType;

public class ConversationEventUtils {

    /**
     * Length of one grouping section: 5 * 60 * 1000 = 300,000 ms, measured from the section's own
     * timestamp rather than from the previous event.
     */
    public final static long SECTION_TIMESPAN = 5 * 60 * 1000; // 5min

    /**
     * Returns true only when all five checks hold: same groupable type, same subtype, same missed
     * flag, same originator, and second lies less than SECTION_TIMESPAN after sectionTimestamp.
     */
    public static boolean areEventsGroupable(ConversationEvent first, ConversationEvent second,
            long sectionTimestamp) {
        // Only Call and Alert events can ever be grouped; Media and Control events always give
        // false, even when both events have the same type.
        boolean sameEvent = (((second.getType() == EventType.Call) ||
                (second.getType() == EventType.Alert)) &&
                (first.getType() == second.getType()));

        boolean sameSubtype = first.getSubtype() == second.getSubtype();
        boolean sameFlags = first.isMissed() == second.isMissed();
        // Two null originators count as equal; a null originator never matches a non-null one,
        // whichever event holds it.
        boolean sameOriginator = ((first.getOriginatorAddress() == null &&
                second.getOriginatorAddress() == null) ||
                (first.getOriginatorAddress() != null &&
                first.getOriginatorAddress().equals(second.getOriginatorAddress())));

        // Example: with a section starting at 1,000,000 and the second event at 1,250,000, the
        // difference is 250,000 < 300,000, so the event groups. An event at 1,300,000 gives
        // exactly 300,000 and starts a new section.
        boolean sameTime = (second.getTimestamp() - sectionTimestamp) < SECTION_TIMESPAN;
        return sameEvent && sameSubtype && sameFlags && sameOriginator && sameTime;
    }

    /**
    * Ellipsizes a formatted string resource so that it fits in the wanted width. When the
    * string has parameters, the available width is shared between them proportionally to
    * their measured width before the string is formatted. The params array is modified in place.
    *
    * @param ctx Context used to load the string resource
    * @param widthWanted Maximum width in pixels
    * @param textPaint Will use the styling from the TextPaint
    * @param resId The resource id of the mText to be ellipsized
    * @param params Format arguments for the string resource
    * @return String ellipsized
    */
    public static String ellipsizeString(Context ctx, int widthWanted,
            @NonNull TextPaint textPaint,
            @StringRes int resId,
            Object... params) {

        // Without a usable width or paint the resource is simply formatted with params, so callers
        // that pass width 0 get untruncated text.
        if (widthWanted <= 0 || textPaint == null) {
            return ctx.getString(resId, params);
        }

        String finalString;
        int numberOfParameters = params.length;
        Rect bounds = new Rect();
        // The template is loaded without arguments so the fixed text can be measured apart from
        // the arguments.
        String text = ctx.getString(resId);

        if (numberOfParameters == 0) {
            // With no arguments the whole template is truncated at the end to fit the width.
            finalString = TextUtils.ellipsize(text, textPaint, widthWanted, TextUtils.TruncateAt.END)
                    .toString();
        } else {
            // Strip the format specifiers, leaving only the raw text
            final String paramlessText = text.replaceAll("(?i)%[scdoxfeabhn]|%[0-9]\\$[scdoxfeabhn]", "");

            // Measuring the parameterless text
            textPaint.getTextBounds(paramlessText, 0, paramlessText.length(), bounds);
            // Width of the template after every specifier such as %s, %d or %1$s is removed
            // (case-insensitive), that is, of the text that is always shown.
            int paramlesslenght = bounds.width();

            // Measuring each parameter
            // And saving the measure on a weight proportional array
            final float[] paramsWeight = new float[numberOfParameters];
            // Each argument is measured through its toString(), so a null element throws here; the
            // raw pixel widths are kept as weights and summed.
            int totalParamsLegth = 0;
            for (int i = 0; i < numberOfParameters; i++) {
                final String paramStr = params[i].toString();
                textPaint.getTextBounds(paramStr, 0, paramStr.length(), bounds);
                int paramLength = bounds.width();
                totalParamsLegth += paramLength;
                paramsWeight[i] = paramLength;
            }

            float usableWidth;
            // If the fixed text alone overflows, each argument gets an equal share. The division
            // is integer division, so width 200 with two arguments gives 200 / 3 = 66. Otherwise
            // the arguments share whatever width the fixed text leaves over.
            if (paramlesslenght > widthWanted) {
                usableWidth = widthWanted / (numberOfParameters + 1);
            } else {
                // The parameters get the width left over by the parameterless text
                usableWidth = widthWanted - paramlesslenght;
            }

            // Normalize the weights
            if (totalParamsLegth != 0) {
                // Turns the widths into fractions of the total. Example: arguments 60 px and 180
                // px give 240 in total, so the weights are 0.25 and 0.75.
                for (int i = 0; i < numberOfParameters; i++) {
                    paramsWeight[i] = paramsWeight[i] / (float) totalParamsLegth;
                }
            } else {
                // Guards against division by zero when every argument measures zero pixels wide.
                for (int i = 0; i < numberOfParameters; i++) {
                    paramsWeight[i] = 0;
                }
            }

            // Using the parameter weight we loop all the parameter ellipsizing, and distributing the
            // availabe width
            // At this point we have more space to the longer parameter strings and less space for the smaller

            for (int i = 0; i < numberOfParameters; i++) {
                final String paramStr = params[i].toString();
                // Continuing the example: a 200 px width with 80 px of fixed text leaves 120, so
                // the arguments get (int) 30 px and 90 px.
                int paramAvailableWidth =(int) (usableWidth * paramsWeight[i]);
                final String ellipsized = TextUtils
                        .ellipsize(paramStr, textPaint, paramAvailableWidth, TextUtils.TruncateAt.END)
                        .toString();
                // The shortened string replaces the caller's element, which is why the params
                // array changes in place.
                params[i] = ellipsized;
            }

            // Formats the template again, now with the shortened arguments.
            finalString = ctx.getString(resId,params);

            // If the parameterless text alone is wider than the available width,
            // ellipsize the whole formatted text as well.
            if (paramlesslenght > widthWanted) {
                // In the overflow case, shortening the arguments cannot make the text fit, so the
                // fully formatted string is also cut to widthWanted.
                finalString = TextUtils.ellipsize(finalString, textPaint,
                        widthWanted, TextUtils.TruncateAt.END).toString();
            }
        }

        return finalString;
    }

    /**
     * Plain description with no originator, crowd or control data and no paint or width, so
     * nothing is truncated.
     */
    public static String getEventDescription(Context context, ConversationEvent event) {
        return getEventDescription(context, false, event.getDirection(), event.getType(),
                event.getSubtype(), event.isMissed(), null, null, null, null, null, null, null, 0);
    }

    /**
     * Summary form (bubble false) for a recent conversation. It takes the originator address,
     * control data and crowd owner from the RecentConversation, and the display names from the
     * caller. It passes no paint, so nothing is truncated.
     */
    public static String getEventDescription(Context context, RecentConversation event,
            String resolvedNameOrAddress, String originatorName, String crowdOwnerName) {
        return getEventDescription(context, false, event.getDirection(), event.getType(),
                event.getSubtype(), event.isMissed(), resolvedNameOrAddress, event.getOriginatorAddress(),
                originatorName, event.getControlMessageData(), event.getCrowdOwner(), crowdOwnerName, null, 0);
    }

    /**
     * Bubble form: only here is bubble true, and only here are a TextPaint and width passed on, so
     * these descriptions may be ellipsized.
     */
    public static String getEventDescription(Context context, ConversationEvent event,
            String originator, String originatorName, String crowdOwnerAddress,
            String crowdOwnerName, TextPaint textPaint, int widthWanted) {
        return getEventDescription(context, true, event.getDirection(), event.getType(),
                event.getSubtype(), event.isMissed(), originator, event.getOriginatorAddress(),
                originatorName, event.getControlMessageData(), crowdOwnerAddress, crowdOwnerName,
                textPaint, widthWanted);
    }

    /**
     * Picks one string resource per type and subtype. missed takes precedence over direction, and
     * direction picks between the incoming and outgoing variants.
     */
    private static String getEventDescription(Context context,
                                              boolean bubble,
                                              EventDirection direction,
                                              EventType type,
                                              int subtype,
                                              boolean missed,
                                              String originator,
                                              String originatorAddress,
                                              String originatorName,
                                              String controlData,
                                              String crowdOwnerAddress,
                                              String crowdOwnerName,
                                              @Nullable TextPaint textPaint,
                                              int widthWanted) {
        // Stays null for any type or call subtype that no case below matches.
        String type2string = null;

        switch (type) {
            case Call:
                // For calls, subtype is used as an index into EventCallSubtype.values(), so a
                // value outside that range throws ArrayIndexOutOfBoundsException.
                final EventCallSubtype subtypeEnum = EventCallSubtype.values()[subtype];
                switch (subtypeEnum) {
                    case Talkgroup:
                        if (missed) {
                            type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_incoming_missed_tg);
                        } else {
                            type2string = ellipsizeString(context, widthWanted, textPaint, (direction == EventDirection.Incoming)
                                    ? R.string.conversation_incoming_tg
                                    : R.string.conversation_outgoing_tg);
                        }
                        break;
                    case Private:
                        if (missed) {
                            type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_incoming_missed_ptt);
                        } else {
                            // The bubble flag changes only non-missed Private calls; missed
                            // Private calls and every other subtype ignore it.
                            if (bubble) {
                                // if we're on a bubble, don't display "Outgoing" nor "Incoming", just the type
                                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.ptt_call);
                            } else {
                                // if we're on a recent call summary, or any other context, display "Outgoing/Incoming"
                                type2string = ellipsizeString(context, widthWanted, textPaint, (direction == EventDirection.Incoming)
                                        ? R.string.conversation_incoming_ptt
                                        : R.string.conversation_outgoing_ptt);
                            }
                        }
                        break;
                    case FullDuplex:
                        if (missed) {
                            type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_incoming_missed_full_duplex);
                        } else {
                            type2string = ellipsizeString(context, widthWanted, textPaint, (direction == EventDirection.Incoming)
                                    ? R.string.conversation_incoming_full_duplex
                                    : R.string.conversation_outgoing_full_duplex);
                        }
                        break;
                    case Crowd:
                        String originatorNameToDisplay;
                        
                        // A display name is preferred; an empty or null name falls back to the raw
                        // originator address.
                        if(TextUtils.isEmpty(originatorName))
                            originatorNameToDisplay = originatorAddress;
                        else
                            originatorNameToDisplay = originatorName;

                        if (missed) {
                            type2string = ellipsizeString(context, widthWanted, textPaint,
                                    R.string.conversation_incoming_missed_crowd_from,
                                    originatorNameToDisplay);
                        } else {
                            if (direction == EventDirection.Incoming) {
                                type2string = ellipsizeString(context, widthWanted, textPaint,
                                        R.string.conversation_incoming_crowd_from,
                                        originatorNameToDisplay);
                            } else {
                                // An outgoing crowd call is described without any originator
                                // argument.
                                type2string = ellipsizeString(context, widthWanted, textPaint,
                                        R.string.conversation_outgoing_crowd);
                            }
                        }
                        break;
                }
                break;
            // Media descriptions ignore the missed flag and depend only on direction.
            case Media:
                if (direction == EventDirection.Incoming) {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_incoming_vn);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_outgoing_vn);
                }
                break;
            case Alert:
                if (missed) {
                    type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_incoming_missed_alert);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            (direction == EventDirection.Incoming)
                            ? R.string.conversation_incoming_alert
                            : R.string.conversation_outgoing_alert);
                }
                break;
            case Control:
                // Control events need the originator, control data and crowd owner details, so all
                // of them are passed on together with the paint and width.
                type2string = getControlEventDescription(context, subtype, originator,
                        originatorAddress,
                        originatorName, controlData,
                        crowdOwnerAddress,crowdOwnerName, textPaint, widthWanted);
                break;
        }

        return type2string;
    }

    /**
     * Handles control events. The six crowd subtypes are passed to
     * getCrowdControlEventDescription; talkgroup and location subtypes each map to a fixed,
     * argument-free string.
     */
    static String getControlEventDescription(Context context,
                                             int subtype,
                                             String originator,
                                             String originatorAddress,
                                             String originatorName,
                                             String controlData,
                                             String crowdOwnerAddress,
                                             String crowdOwnerName,
                                             @Nullable TextPaint textPaint, int widthWanted) {
        String type2string = null;

        switch (EventControlSubtype.valueOf(subtype)) {
            // Crowd specific control messages
            case CrowdCallAliasChanged:
            case CrowdCallDeleted:
            case CrowdCallJoined:
            case CrowdCallLeft:
            case CrowdCallUserAdded:
            case CrowdCallUserRemoved:
                    // Passes the raw int subtype on, and the callee converts it again with
                    // EventControlSubtype.valueOf.
                    type2string = getCrowdControlEventDescription(context, subtype, originator,
                        originatorAddress,
                        originatorName, controlData,
                        crowdOwnerAddress,crowdOwnerName, textPaint, widthWanted);
                break;
            // Talkgroup specific control messages
            case TalkgroupJoined:
                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_tg_joined);
                break;
            case TalkgroupLeft:
                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_tg_left);
                break;
            // Location control messages
            case LocationSharingActivated:
                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_sharing_location);
                break;
            case LocationSharingDeactivated:
                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_not_sharing_location);
                break;
            case LocationSharingWaiting:
                type2string = ellipsizeString(context, widthWanted, textPaint, R.string.conversation_getting_location);
                break;
            // Control subtypes not listed above return null and produce no description.
            default:
                return null;
        }
        return type2string;
    }

    /**
     * Builds crowd control text from this device's viewpoint. Whether the local dispatch id equals
     * the crowd owner or the originator address decides between wording such as "you" and wording
     * that names the other party.
     */
    static String getCrowdControlEventDescription(Context context,
                                                  int subtype,
                                                  String originator,
                                                  String originatorAddress,
                                                  String originatorName,
                                                  String controlData,
                                                  String crowdOwnerAddress,
                                                  String crowdOwnerName,
                                                  @Nullable TextPaint textPaint,
                                                  int widthWanted) {
        String type2string = null;

        // The local dispatch id has equals called on it below, so it must be non-null whenever
        // this runs.
        String myDispatchId = MainApp.getInstance().getIpDispatch().getDispatchId();
        String alreadyNickNamedOriginatorAddress, alreadyNickNamedCrowdOwner;

        // Display names win over addresses for both the originator and the crowd owner; empty
        // names fall back to the address.
        if(!TextUtils.isEmpty(originatorName))
            alreadyNickNamedOriginatorAddress = originatorName;
        else
            alreadyNickNamedOriginatorAddress = originatorAddress;

        if(!TextUtils.isEmpty(crowdOwnerName))
            alreadyNickNamedCrowdOwner = crowdOwnerName;
        else
            alreadyNickNamedCrowdOwner = crowdOwnerAddress;

        // These checks are exact string matches against the stored addresses; a null address
        // simply yields false.
        boolean iAmCrowdOwner = myDispatchId.equals(crowdOwnerAddress);
        boolean iAmOriginator  = myDispatchId.equals(originatorAddress);

        switch (EventControlSubtype.valueOf(subtype)) {
            case CrowdCallAliasChanged:
                // The owner sees only the control data. Other members also see the owner's name,
                // placed before the control data in the arguments.
                if (iAmCrowdOwner) {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_owner_changed_alias, controlData);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_changed_alias, alreadyNickNamedCrowdOwner,
                            controlData);
                }
                break;
            case CrowdCallDeleted:
                // Deletion is worded the same for every member and always names the crowd owner.
                type2string = ellipsizeString(context, widthWanted, textPaint,
                        R.string.conversation_crowd_deleted, alreadyNickNamedCrowdOwner);
                break;
            case CrowdCallJoined:
                if (iAmCrowdOwner) {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_created_owner);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_created, alreadyNickNamedCrowdOwner);
                }
                break;
            case CrowdCallLeft:
                // Leaving is described as a deletion for the owner and as self-removal for
                // everyone else.
                type2string = ellipsizeString(context, widthWanted, textPaint, iAmCrowdOwner
                        ? R.string.conversation_crowd_deleted_owner
                        : R.string.conversation_crowd_removed_self);
                break;
            case CrowdCallUserAdded:
                // When the originator address is this device, the "added you" text is used.
                // Otherwise the originator's name is shown, with owner and member wording chosen
                // by iAmCrowdOwner.
                if (iAmOriginator) {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_added_you);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint, iAmCrowdOwner
                            ? R.string.conversation_crowd_owner_added
                            : R.string.conversation_crowd_added, alreadyNickNamedOriginatorAddress);
                }
                break;
            case CrowdCallUserRemoved:
                // Removal has no separate owner wording: it is either "removed you" or a message
                // naming the originator.
                if (iAmOriginator) {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_removed_you);
                } else {
                    type2string = ellipsizeString(context, widthWanted, textPaint,
                            R.string.conversation_crowd_removed,
                        alreadyNickNamedOriginatorAddress);
                }
                break;
        }
        return type2string;
    }
}
