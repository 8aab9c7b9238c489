// Stand-in server (stubs/): the endpoints of one area of the app; its handlers are added here.
package standin;

final class LectureApi {
    static void register(StandIn s) {
    }
}
