package permissions.dispatcher;

/**
 * Stand-in for the permission library's pending request (its served build is AndroidX): the
 * rationale dialog either proceeds with the request or cancels it.
 */
public interface PermissionRequest {
    void proceed();

    void cancel();
}
