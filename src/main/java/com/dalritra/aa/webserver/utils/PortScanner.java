package com.dalritra.aa.webserver.utils;

import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

public class PortScanner {

    public int findFirstUnused(int seed) {

        int ret = -1;
        // Scans upward from seed to 32766 inclusive and returns the first port nothing answers on,
        // or -1 if none is found or seed is 32767 or higher.
        for (int i = seed; i < 32767; ++i) {
            if (!isPortUsed(i)) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public boolean isPortUsed(int port) {

        boolean ret;

        try (Socket sock = new Socket()) {

            SocketAddress addr = new InetSocketAddress("127.0.0.1", port);
            sock.connect(addr);
            ret = true;
        } catch (Throwable t) {
            ret = false;
        }

        return ret;
    }

    public void listInterfaces() {

        try {
            Enumeration<NetworkInterface> infs = NetworkInterface.getNetworkInterfaces();


            while (infs.hasMoreElements()) {
                NetworkInterface inf = infs.nextElement();
                if (inf.isUp()) {
                    String ip;
                    if (!inf.getInterfaceAddresses().isEmpty()) {
                        // Only the first address of each interface is printed.
                        ip = inf.getInterfaceAddresses().get(0).getAddress().getHostAddress();
                    } else {
                        ip = "none";
                    }

                    System.out.println(ip + " / " + inf.getName() + " / " + inf.getDisplayName() + " isLoopaback: " + inf.isLoopback() + " isVirtual:" + inf.isVirtual() + " isP2p: " + inf.isPointToPoint());
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void main(String[] args) {

        PortScanner x = new PortScanner();

        int seed = 8080;

        for (int i = seed; i < 8090; ++i) {
            boolean b = x.isPortUsed(i);
            String used = b ? "Used" : "Not Used";
            System.out.println(i + " : " + used);
        }
    }

}
