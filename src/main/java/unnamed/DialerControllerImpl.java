package unnamed;

import libXray.DialerController;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

/** Lets the Xray core protect its sockets from the VPN so they leave by the physical network. */
public final class DialerControllerImpl implements DialerController {
    private final StartTmVpnService service;

    public DialerControllerImpl(StartTmVpnService service) {
        this.service = service;
    }

    @Override
    public boolean protectFd(long fd) {
        return service.protect((int) fd);
    }
}
