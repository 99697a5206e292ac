/**
 * Declares shared.utils, which exports only the shared.utils.range package.
 */
module shared.utils
{
    exports shared.utils.range;
}
