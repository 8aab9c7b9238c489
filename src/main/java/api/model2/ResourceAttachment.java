package api.model2;

import java.util.ArrayList;

/**
 * There are no accessors or setters. activity holds elements typed only as Object.
 */
public class ResourceAttachment {
    @json.Exposed
    @json.JsonName("resourceId")
    private String resourceId;
    @json.Exposed
    @json.JsonName("activity")
    private ArrayList<Object> activity;


}
