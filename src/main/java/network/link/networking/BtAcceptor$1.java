package network.link.networking;
