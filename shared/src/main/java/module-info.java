/**
 * Declares the shared module: it reads Apache POI, makes the core POI module readable to its own
 * readers, and exports nine packages.
 */
module shared
{
/* Apache POI */
    requires transitive org.apache.poi.poi;
    requires org.apache.poi.ooxml;
    requires org.apache.poi.scratchpad;

    exports app_params;
    exports cyvitro;
    exports dorlatro;
    exports io_text;
    exports logging;
    exports norrero;
    exports solvozo;
    exports string_utils;
    exports zenrotra;
}
