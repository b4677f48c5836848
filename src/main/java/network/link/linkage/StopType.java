/*
 * Chooses whether stop sends DISCONNECT and what it reports to the mediator.
 */
package network.link.linkage;

enum StopType {

    POST_SUSPEND, POST_DISCONNECT, SEND_DISCONNECT, SEND_AND_POST_DISCONNECT,

}
