# loadscript file: evaluates the script file at global level and returns its result.
proc loadscript {file} {
    return [uplevel #0 [list source $file]]
}
