/*
 * Lists message kinds with the integer keys used to identify them on the wire. The sign of a key
 * gives the direction: negative for a request, positive for a response. Request and response pairs
 * share an absolute value, for example -62 and 62 for joining a view. fromKey maps keys back
 * through an explicit switch, so a new constant also needs a case there. The compiler rejects a
 * duplicate case label but not a missing one. getName returns the display string passed in, which
 * need not match the constant, as with StateTransferDataMessage and "StateDataMessage".
 */
package jallavex.communication.message;

public enum MessageType{

    ConsensusIdRequest(-51, "ConsensusIdRequest"),
    ConsensusIdResponse(51, "ConsensusIdResponse"),
    StateTransferRequest(-52, "StateTransferRequest"),
    StateTransferResponse(52, "StateTransferResponse"),
    StateTransferDataMessage(-53, "StateDataMessage"),
    /**
     * The three-argument constructor sets internal to true here; it is the only constant that
     * does.
     */
    StateTransferTimeoutMessage(-54, "StateTransferTimeoutMessage", true), //State Transfer Timeout
    OutdatedStateMessage(55, "OutdatedStateMessage"),
    OptimizationDecisionMessage(61, "OptimizationDecisionMessage"),
    JoinViewRequest(-62, "JoinViewRequest"),
    JoinViewResponse(62, "JoinViewResponse"),

    /**
     * Keys 71 to 76 are all positive, so getDirection reports every probe and measurement message
     * as a Response.
     */
    ProbeClientResponseMessage(71, "ProbeServerResponseMessage"),
    ProbeServerResponseMessage(72, "ProbeClientResponseMessage"),
    ClientServerMeasurementsMessage(73, "ClientServerMeasurementsMessage"),
    LatencyDistributionMessage(74,"LatencyDistributionMessage"),
    LocationPlanningMessage(75,"LocationPlanningMessage" ),
    ClientLatenciesMessage(76, "ClientLatenciesMessage"),

    /**
     * Keys 80 to 90 are also positive and report Response, whether they are named results or
     * confirmations.
     */
    OptimizationResultMessage(80, "OptimizationResultMessage"),
    GroupModificationResultMessage(81,"GroupModificationResultMessage"),
    GroupModificationConfirmationMessage(82,"GroupModificationConfirmationMessage"),
    TransitionResultMessage(83,"TransitionResultMessage"),
    TransitionConfirmationMessage(84, "TransitionConfirmationMessage"),
    ProvisioningResultMessage(85,"ProvisioninResultgMessage"),
    ProvisioningConfirmationMessage(86,"ProvisioningConfirmationMessage"),
    WakeResultMessage(87,"WakeResultMessage"),
    WakeConfirmationMessage(88,"WakeConfirmationMessage"),
    AttachResultMessage(89,"AttachResultMessage"),
    AttachConfirmationMessage(90,"AttachConfirmationMessage"),
    ;


    public enum Direction{
        Request,
        Response
    }

    private final int key;
    private final String name;
    private final boolean internal;

    /**
     * The two-argument form leaves internal false, which covers every constant but one.
     */
    MessageType(int key, String name){
        this(key, name, false);
    }

    MessageType(int key, String name, boolean internal){
        this.key = key;
        this.name = name;
        this.internal = internal;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isInternal() {
        return this.internal;
    }

    public Direction getDirection(){
        // Key 0 would give null, but no constant uses it. For example, -53 gives Request and 55
        // gives Response.
        return key < 0 ? Direction.Request : key > 0 ? Direction.Response : null;
    }

    /**
     * For example, fromKey(-52) returns StateTransferRequest, while fromKey(53) throws, because
     * only -53 is defined.
     */
    public static MessageType fromKey(int key) {
        switch(key){
            case 51: return ConsensusIdResponse;
            case -51: return ConsensusIdRequest;
            case 52: return StateTransferResponse;
            case -52: return StateTransferRequest;
            case -53: return StateTransferDataMessage;
            case -54: return StateTransferTimeoutMessage;
            case 55: return OutdatedStateMessage;
            case 61: return OptimizationDecisionMessage;
            case -62: return JoinViewRequest;
            case 62: return JoinViewResponse;
            case 71: return ProbeClientResponseMessage;
            case 72: return ProbeServerResponseMessage;
            case 73: return ClientServerMeasurementsMessage;
            case 74: return LatencyDistributionMessage;
            case 75: return LocationPlanningMessage;
            case 76: return ClientLatenciesMessage;
            case 80: return OptimizationResultMessage;
            case 81: return GroupModificationResultMessage;
            case 82: return GroupModificationConfirmationMessage;
            case 83: return TransitionResultMessage;
            case 84: return TransitionConfirmationMessage;
            case 85: return ProvisioningResultMessage;
            case 86: return ProvisioningConfirmationMessage;
            case 87: return WakeResultMessage;
            case 88: return WakeConfirmationMessage;
            case 89: return AttachResultMessage;
            case 90: return AttachConfirmationMessage;
        }
        // Reached only when no case matched; an unknown key is never mapped to null.
        throw new IllegalArgumentException(String.format("Unknown message key detected! There is no message type with key %d.", key));
    }
}
