// Stand-in for a backend server registered with the Velocity proxy (part of the stand-in proxy).
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/** A registered server; plugin messages sent to it go to its backend, when one is attached. */
public final class StandInServer implements RegisteredServer {
    /** The backend program behind this server, seen from the proxy. */
    public interface Backend {
        void receive(Player player, String channel, byte[] data);
    }

    private final ServerInfo info;
    private volatile Backend backend;

    StandInServer(String name) {
        this.info = new ServerInfo(name);
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    public void setBackend(Backend backend) {
        this.backend = backend;
    }

    Backend backend() {
        return backend;
    }
}
