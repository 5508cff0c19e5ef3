/*
 * Uses Android network service discovery both to advertise this device as an HTTP service and to
 * look for peers whose names contain serviceName. A resolved peer's address is passed to the
 * activity's requestSlaveIp. start must run before startDiscovery or registerService, because
 * those calls pass the listeners that start creates. A registered name may carry a broadcast
 * address after a space, and resolving such a name hands that suffix to the activity instead of
 * the host. A successful registration replaces serviceName with the name actually assigned, which
 * changes what later discovery matches.
 */
package prompter.ui;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.sylefen.prompter.MainActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NsdHelper
{
    MainActivity activity;
    NsdManager nsdManager;
    NsdManager.DiscoveryListener discoveryListener;
    NsdServiceInfo lostService;
    NsdManager.ResolveListener resolveListener;
    NsdManager.RegistrationListener registrationListener;
    /**
     * Set by isLocalHost to this device's IPv4 addresses joined with " & ", but only when no
     * address matched.
     */
    String addresses = null;
    public String serviceName = "Prompter";
    /**
     * Counts matching services over the helper's lifetime; it is never reset, not even by
     * tearDown.
     */
    private int foundCount = 0;

    public NsdHelper(MainActivity activity)
    {
        this.activity = activity;
        nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

//Lance la découverte des services avec le listener
    public void startDiscovery()
    {
        // Uses the listener from createDiscoveryListener, so start must have run first.
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void createDiscoveryListener()
    {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // The type must match exactly, including the trailing dot.
                if (!service.getServiceType().equals("_http._tcp."))
                {
                    return;
                }
                else if (service.getServiceName().startsWith(serviceName))
                {
                    foundCount++;
                    if (foundCount > 1)
                        createResolveListener();
                }
                else if (!service.getServiceName().contains(serviceName))
                {
                    return;
                }
                else
                {
                    foundCount++;
                    // Names that contain serviceName without starting with it are resolved only if
                    // they are the very first match. For example, "My Prompter" found after one
                    // other match makes the count 2 and is skipped.
                    if (foundCount != 1) return;
                }
                nsdManager.resolveService(service, resolveListener);

            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // The comparison is by reference, so only the same NsdServiceInfo object clears
                // lostService.
                if (lostService == service)
                    lostService = null;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // The platform has already dropped the listener, so stopping it again is refused
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (IllegalArgumentException e) {
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // A failed stop is retried with this same listener.
                nsdManager.stopServiceDiscovery(this);
            }
        };

    }

    public void start()
    {
        // All three listeners exist once this returns, which startDiscovery, registerService and
        // tearDown rely on.
        createResolveListener();
        createDiscoveryListener();
        createRegistrationListener();
    }


    // Stops the search and withdraws this device, as far as either was started
    public void tearDown()
    {
        try {
            // Each call has its own try block, so a refused discovery stop still lets
            // unregistering run.
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException e) {
        }
        try {
            nsdManager.unregisterService(registrationListener);
        } catch (IllegalArgumentException e) {
        }
    }

    public void createRegistrationListener() {

        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // The platform may rename the service on a name conflict, so the assigned name is
                // kept and matching follows what was actually advertised.
                serviceName = serviceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {

            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

            }

        };
    }

    public void createResolveListener()
    {
        resolveListener = new NsdManager.ResolveListener()
        {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                if (serviceInfo.getServiceName().contains(" "))
                {
                    String[] part = serviceInfo.getServiceName().split(" ");
                    activity.requestSlaveIp(part[1]);
                    return;
                }

                // InetAddress.toString has the form "hostname/ip" or "/ip". isLocalHost compares
                // against "/" plus each local IPv4 address, so this device's own service is
                // skipped.
                if (!isLocalHost(serviceInfo.getHost().toString()))
                {
                    String host = serviceInfo.getHost().toString();
                    if (host.startsWith("/"))
                        host = host.substring(1);
                    activity.requestSlaveIp(host);
                }

            }
        };
    }


    /**
     * True when host equals "/" plus one of this device's non-loopback IPv4 addresses. On
     * SocketException, the scan stops and false is returned.
     */
    public Boolean isLocalHost(String host)
    {
        String found = null;
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        if (found != null)
                            found = found + " & " + inetAddress.getHostAddress();
                        else
                            found = inetAddress.getHostAddress();
                        if (host.contentEquals("/"+inetAddress.getHostAddress()))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            ex.printStackTrace();
        }
        // Reached only when no address matched, because the early return of true skips this
        // assignment.
        addresses = found;
        return false;
    }


    // The state of the search for a master, as the activity reports it
    public void updateStatus(String status)
    {
        Log.d("Prompter", "NSD status : " + status);
    }

    public void registerService(int port, InetAddress broadcast)
    {
        if (broadcast != null)
            Log.d("Prompter","registerService avec adresse "+broadcast.getHostAddress());

        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setPort(port);
        // The broadcast address follows a single space, which onServiceResolved on a peer splits
        // off and uses as the address.
        serviceInfo.setServiceName((broadcast != null)?serviceName+" "+broadcast.getHostAddress():serviceName);
        serviceInfo.setServiceType("_http._tcp.");

        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

}
