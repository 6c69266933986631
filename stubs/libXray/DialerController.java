package libXray;

/** Stand-in for libXray's DialerController callback: protects a socket's fd from the VPN. */
public interface DialerController {
    boolean protectFd(long fd);
}
