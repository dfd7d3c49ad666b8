# R side of Rflow. RClient.init sources this file with local=TRUE into the attached environment
# ".RflowEnv" and then locks it, so every variable Java assigns into it later is defined here.

## variables read and assigned by the Java side
.rflowErrorObject <- NULL
.rflowRecover <- FALSE
.rflowBrowserObject <- NULL
.rflowDebugEnvironment <- NULL
.rflowCurrentCall <- NULL
.RFLOW_DEBUG <- FALSE
.RFLOW_GD_SIZE <- c(640, 480)
.PREVIEW_ENV <- new.env(hash = TRUE, parent = globalenv())
.VIEW_ENV <- new.env(hash = TRUE, parent = globalenv())
.rflowExtendedInfoFunctions <- new.env(parent = emptyenv())

## wrappers

.rflowVisible <- function(v) if (v$visible) v$value else invisible(v$value)

# Evaluates expr without output, warnings, debugging or tracing; an error gives a "try-error".
# The value keeps its visibility, so an invisible one is not printed at the console prompt.
.rflowSilent <- function(expr, debugState = FALSE) {
	oldDebug <- debuggingState(on = debugState)
	oldTrace <- tracingState(on = FALSE)
	on.exit({
		debuggingState(on = oldDebug)
		tracingState(on = oldTrace)
	})
	v <- NULL
	utils::capture.output(v <- try(withVisible(suppressWarnings(suppressMessages(expr))), silent = TRUE))
	if (inherits(v, "try-error")) v else .rflowVisible(v)
}

.rflowNoDebug <- function(expr) {
	old <- debuggingState(on = FALSE)
	on.exit(debuggingState(on = old))
	.rflowVisible(withVisible(expr))
}

.rflowNoTracing <- function(expr) {
	old <- tracingState(on = FALSE)
	on.exit(tracingState(on = old))
	.rflowVisible(withVisible(expr))
}

## console and debugger

# Sent as the console input at each top-level prompt: records whether R is in browser(), the
# browsed environment and its call stack (innermost first).
.rflowCheckBrowser <- function(env) {
	text <- tryCatch(browserText(), error = function(e) NULL)
	frame <- parent.frame()
	if (is.null(text)) {
		assign(".rflowBrowserObject", NULL, envir = env)
		assign(".rflowCurrentCall", NULL, envir = env)
		return(invisible())
	}
	frames <- sys.frames()
	n <- max(c(0L, which(vapply(frames, identical, NA, frame))))
	assign(".rflowBrowserObject", as.character(text), envir = env)
	assign(".rflowDebugEnvironment", list(frame), envir = env)
	assign(".rflowCurrentCall", if (n > 0) lapply(rev(sys.calls()[seq_len(n)]), deparse) else NULL, envir = env)
	invisible()
}

# NULL when text parses, else the parse error message.
.rflowCheckSyntax <- function(text, debugState = TRUE) {
	tryCatch({
		parse(text = text, keep.source = FALSE)
		NULL
	}, error = function(e) conditionMessage(e))
}

## completion, arguments and parsing

.rflowStartsWith <- function(x, prefix) substr(x, 1L, nchar(prefix)) == prefix

# Names starting with partial: list(names, search positions, search()) or, after "pkg::" or
# "x$", list(names, namespace=pkg or x).
.rflowSupportCommand <- function(partial, envir = NULL) {
	m <- regmatches(partial, regexec("^(.*?):::?(.*)$", partial))[[1]]
	if (length(m) == 3) {
		ns <- getNamespace(m[2])
		names <- if (grepl(":::", partial, fixed = TRUE)) ls(ns, all.names = TRUE) else getNamespaceExports(ns)
		names <- sort(names[.rflowStartsWith(names, m[3])])
		return(list(names = names, namespace = m[2]))
	}
	m <- regmatches(partial, regexec("^(.*)[$@]([^$@]*)$", partial))[[1]]
	if (length(m) == 3) {
		x <- eval(parse(text = m[2]), envir = globalenv())
		names <- if (isS4(x) && grepl("@", partial, fixed = TRUE)) methods::slotNames(x) else names(x)
		names <- names[.rflowStartsWith(names, m[3])]
		return(list(names = names, namespace = m[2]))
	}
	all <- startsWith(partial, ".")
	envs <- if (is.null(envir)) lapply(seq_along(search()), as.environment) else list(envir)
	found <- lapply(envs, function(e) {
		n <- ls(e, all.names = all)
		n[.rflowStartsWith(n, partial)]
	})
	list(names = unlist(found), keywordFlags = rep(seq_along(found), lengths(found)),
		classes = if (is.null(envir)) search() else environmentName(envir))
}

# Formals of a function (given as a function, an expression giving one or its name); each
# default is the deparsed text, "" when there is none.
.rflowGetFormals <- function(x) {
	f <- if (is.character(x)) get(x, mode = "function", envir = globalenv()) else x
	if (!is.function(f)) return(NULL)
	fs <- if (is.primitive(f)) formals(args(f)) else formals(f)
	lapply(fs, function(v) if (is.symbol(v) && identical(as.character(v), "")) "" else deparse(v))
}

.rflowQuoteNames <- function(n) ifelse(n == make.names(n), n, paste0("`", gsub("`", "\\\\`", n), "`"))

# Names (or column names) of x; filter, when given, is a test (a function or its name) that each
# column must pass.
.rflowGetNames <- function(x, check.names = FALSE, filter = "") {
	n <- if (is.null(names(x)) && !is.null(colnames(x))) colnames(x) else names(x)
	if (!identical(filter, "")) n <- n[vapply(seq_along(n), function(i) isTRUE(match.fun(filter)(if (is.matrix(x)) x[, i] else x[[i]])), NA)]
	n <- n[!is.na(n)]
	if (check.names) .rflowQuoteNames(n) else n
}

# Columns usable as groups: factors, characters and logicals.
.rflowFactorLikeColumns <- function(x, check.names = FALSE) {
	n <- names(x)[vapply(x, function(v) is.factor(v) || is.character(v) || is.logical(v), NA)]
	if (check.names) .rflowQuoteNames(n) else n
}

.rflowFindLocals <- function(f) {
	list(variables = if (is.function(f) && !is.primitive(f)) codetools::findFuncLocals(formals(f), body(f)) else character())
}

# "for (i in x) ..." or "i in x" -> c("i", "x").
.rflowForElements <- function(text) {
	e <- tryCatch(parse(text = text, keep.source = FALSE)[[1]], error = function(e) NULL)
	if (is.null(e)) e <- parse(text = paste0("for (", text, ") NULL"), keep.source = FALSE)[[1]]
	c(as.character(e[[2]]), paste(deparse(e[[3]]), collapse = " "))
}

# Names assigned at top level of text, in order.
.rflowFindNewVariables <- function(text) {
	exprs <- parse(text = text, keep.source = FALSE)
	vars <- unlist(lapply(exprs, function(e) {
		if (is.call(e) && as.character(e[[1]]) %in% c("<-", "=", "<<-") && is.symbol(e[[2]])) as.character(e[[2]])
		else if (is.call(e) && identical(as.character(e[[1]]), "->") && is.symbol(e[[3]])) as.character(e[[3]])
	}))
	unique(as.character(vars))
}

# One list per top-level expression: line, srcline, srcref, control, func, symbol, args.
parseToNodes <- function(text, file, keep.source = FALSE) {
	exprs <- if (missing(file)) parse(text = text, keep.source = keep.source) else parse(file = file, keep.source = keep.source, encoding = "UTF-8")
	refs <- attr(exprs, "srcref")
	lapply(seq_along(exprs), function(i) {
		e <- exprs[[i]]
		symbol <- ""
		value <- e
		if (is.call(e) && as.character(e[[1]])[1] %in% c("<-", "=") && is.symbol(e[[2]])) {
			symbol <- as.character(e[[2]])
			value <- e[[3]]
		}
		func <- ""
		args <- list()
		control <- is.call(value) && as.character(value[[1]])[1] %in% c("if", "for", "while", "repeat", "{", "function")
		if (is.call(value) && !control && (is.symbol(value[[1]]) || is.call(value[[1]]) && as.character(value[[1]][[1]]) %in% c("::", ":::"))) {
			func <- paste(deparse(value[[1]]), collapse = "")
			args <- lapply(as.list(value)[-1], function(a) paste(deparse(a), collapse = "\n"))
			if (is.null(names(args))) names(args) <- rep("", length(args))
		}
		node <- list(line = paste(deparse(e), collapse = "\n"), control = control, func = func, symbol = symbol, args = args)
		if (!is.null(refs)) {
			node$srcline <- paste(as.character(refs[[i]]), collapse = "\n")
			node$srcref <- as.integer(refs[[i]])
		}
		node
	})
}

## objects

.rflowTip <- function(x) {
	if (is.function(x)) return(paste(deparse(args(x))[1], collapse = ""))
	if (is.atomic(x) && length(x) >= 1) return(paste(utils::head(format(x), 5), collapse = " "))
	""
}

# Information on one object, as RClient.rexp2RObject reads it.
.rflowObjectInfo <- function(x, name = "", depth = 0) {
	info <- list(
		type = typeof(x),
		class = class(x),
		newclass = tryCatch(methods::is(x), error = function(e) class(x)),
		flag = as.integer(is.data.frame(x) + 2L * is.matrix(x) + 4L * is.array(x)),
		dim = as.integer(if (is.null(dim(x))) length(x) else dim(x)),
		tip = tryCatch(.rflowTip(x), error = function(e) ""),
		validname = is.character(name) && identical(make.names(name), name))
	if (is.environment(x)) info$pointer <- utils::capture.output(print(x))[1]
	ex <- lapply(as.list(.rflowExtendedInfoFunctions), function(f) tryCatch(f(x), error = function(e) NULL))
	if (is.function(x) || is.environment(x)) ex$no.dim <- TRUE
	if (length(ex) > 0) info$exInfo <- ex
	if (depth > 0 && (is.list(x) || is.environment(x))) info$children <- .rflowGetObjects(x, depth = depth - 1)
	info
}

.rflowGetObject <- function(obj, name, parent, fullName) {
	if (!missing(parent)) obj <- get(fullName, envir = parent)
	.rflowObjectInfo(obj, name)
}

# The children of parent (default: the global environment), offset+1 to offset+limit (all when
# limit is 0 or less); attribute "overlimit" holds the full count when it exceeds limit.
.rflowGetObjects <- function(parent = globalenv(), all.names = FALSE, limit = -1, offset = 0, depth = 0) {
	if (is.environment(parent)) {
		n <- sort(ls(parent, all.names = all.names))
		get1 <- function(k) get(n[k], envir = parent)
	} else {
		n <- if (isS4(parent)) methods::slotNames(parent) else names(parent)
		if (is.null(n)) n <- rep("", length(parent))
		get1 <- if (isS4(parent)) function(k) methods::slot(parent, n[k]) else function(k) parent[[k]]
	}
	total <- length(n)
	idx <- seq_len(total)
	idx <- idx[idx > offset]
	if (limit > 0) idx <- utils::head(idx, limit)
	ret <- lapply(idx, function(k) .rflowObjectInfo(get1(k), n[k], depth))
	names(ret) <- n[idx]
	if (limit > 0 && total > limit) attr(ret, "overlimit") <- as.integer(total)
	ret
}

# The row count of the data view: rows for a data frame or matrix, the length otherwise.
.rflowGetLength <- function(x) as.integer(NROW(x))

.rflowGetObjectsFiltered <- function(FILTERFUN) {
	n <- ls(globalenv())
	n[vapply(n, function(k) isTRUE(FILTERFUN(get(k, envir = globalenv()))), NA)]
}

.rflowAddExtendedInfoFunction <- function(f) {
	assign(paste0("f", length(ls(.rflowExtendedInfoFunctions)) + 1L), f, envir = .rflowExtendedInfoFunctions)
}

## help, methods, connections, levels, variables

# HTML lines of the help page of topic; a single line when there is none.
.rflowGetHtmlHelp <- function(topic, dynamic = FALSE) {
	h <- utils::help(topic, help_type = "html")
	if (length(h) == 0) return("")
	rd <- utils:::.getHelpFile(h[1])
	out <- utils::capture.output(tools::Rd2HTML(rd, out = "", dynamic = dynamic))
	out
}

# The generics among methods that have an S3 method for classes (in their order) or a default one.
.rflowMethodRank <- function(classes, methods) {
	has <- function(cl) methods[vapply(methods, function(m) !is.null(utils::getS3method(m, cl, optional = TRUE)), NA)]
	unique(c(unlist(lapply(classes, has)), has("default")))
}

# x is a file path or a connection.
.rflowGetConnectionInfo <- function(x) {
	s <- if (is.character(x)) list(description = x, class = "file") else summary(x)
	list(description = s$description, class = s$class)
}

# The values of x as R code: literals for character and factor values.
.rflowLevels <- function(x) {
	v <- if (is.factor(x)) levels(x) else sort(unique(x))
	if (is.character(v)) encodeString(v, quote = "\"") else as.character(v)
}

# Names of the columns (or global objects) with exactly two distinct values.
.rflowBinaryVariables <- function(x) {
	if (is.environment(x)) x <- mget(ls(x), envir = x)
	n <- names(x)[vapply(x, function(v) is.atomic(v) && length(unique(stats::na.omit(v))) == 2, NA)]
	as.character(n)
}

.rflowHelp <- function(pattern) utils::help.search(pattern)

## session actions

.clearObjects <- function() rm(list = ls(globalenv(), all.names = TRUE), envir = globalenv())

# Loads the object saved in path into the global environment as name.
.importObject <- function(path, name) {
	e <- new.env()
	n <- load(path, envir = e)
	assign(name, get(n[1], envir = e), envir = globalenv())
	invisible(name)
}

.rflowReplaceCRANMirror <- function(url) {
	repos <- getOption("repos")
	repos["CRAN"] <- url
	options(repos = repos)
}

.rflowPackageAttached <- function(pkgname, pkgpath) invisible(pkgname)
.rflowPackageDetached <- function(pkgname, pkgpath) invisible(pkgname)

## graphics

RflowGD <- function(width = .RFLOW_GD_SIZE[1], height = .RFLOW_GD_SIZE[2], ps = 12) {
	size <- tryCatch(rJava::.jcall(Sys.getenv("JAVAGD_CLASS_NAME"), "[I", "openDevice", as.numeric(width), as.numeric(height)),
		error = function(e) NULL)
	if (length(size) == 2) {
		width <- size[1]
		height <- size[2]
	}
	JavaGD::JavaGD("RflowGD", width = width, height = height, ps = ps)
}

.newGraphics <- function() invisible(RflowGD())

# Plots expr on a new device of the given size (a preview) and makes the device that was current
# before current again; trellis and ggplot values are printed. The callers' scripts already use
# the preview's sample, so sample is not used here.
.backgroundPlot <- function(expr, sample = NULL, width = .RFLOW_GD_SIZE[1], height = .RFLOW_GD_SIZE[2]) {
	old <- grDevices::dev.cur()
	on.exit(if (old > 1) grDevices::dev.set(old))
	RflowGD(width, height)
	v <- withVisible(expr)
	if (inherits(v$value, c("trellis", "ggplot"))) print(v$value)
	invisible(v$value)
}

## rJava hooks

.rflow.browser <- function(url) {
	rJava::.jcall(.rflowRJavaInterfaceClass, "V", "browser", as.character(url),
		grepl("^https?://(127\\.0\\.0\\.1|localhost):[0-9]+/(doc|library)/", url))
}

.rflow.pager <- function(files, header, title, delete.file) {
	header <- rep(as.character(header), length.out = length(files))
	for (i in seq_along(files)) {
		rJava::.jcall(.rflowRJavaInterfaceClass, "V", "pager", files[i], header[i], as.character(title), as.logical(delete.file))
	}
}

.rflow.flush.console <- function() rJava::.jcall(.rflowRJavaInterfaceClass, "V", "flushConsole")

# Masks utils::View while .USE_RFLOW_VIEW is TRUE: the object goes to .VIEW_ENV under a name
# made from title, and the program shows it.
View <- function(x, title) {
	if (missing(title)) title <- paste(deparse(substitute(x))[1])
	if (!isTRUE(.USE_RFLOW_VIEW)) return(utils::View(x, title))
	id <- make.names(title)
	assign(id, x, envir = .VIEW_ENV)
	rJava::.jcall(.rflowRJavaInterfaceClass, "V", "view", as.character(title), id)
	invisible()
}

# Loads the first object of an RData file into .VIEW_ENV; returns its name there.
.rflowAssignInViewEnv <- function(file) {
	n <- load(file, envir = .VIEW_ENV)
	n[1]
}
